// Stand-in for EasyFloat's animators (com.lzf.easyfloat.anim): accepted; floats here appear without animation.
package com.lzf.easyfloat.anim

class DefaultAnimator

class AppFloatDefaultAnimator
