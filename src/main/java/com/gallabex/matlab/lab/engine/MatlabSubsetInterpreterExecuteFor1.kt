package com.gallabex.matlab.lab.engine
