// Stand-in for EasyFloat's patterns (com.lzf.easyfloat.enums): FOREGROUND shows the float only over the app's own activities; RESULT_RIGHT snaps it to the right edge after a drag.
package com.lzf.easyfloat.enums

enum class ShowPattern { FOREGROUND }

enum class SidePattern { RESULT_RIGHT }
