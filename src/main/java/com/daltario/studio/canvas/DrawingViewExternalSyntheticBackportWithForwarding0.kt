package com.daltario.studio.canvas
