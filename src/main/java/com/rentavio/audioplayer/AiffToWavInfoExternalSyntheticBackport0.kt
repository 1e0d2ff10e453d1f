package com.rentavio.audioplayer
