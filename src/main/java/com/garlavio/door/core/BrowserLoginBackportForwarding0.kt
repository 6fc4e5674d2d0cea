package com.garlavio.door.core
