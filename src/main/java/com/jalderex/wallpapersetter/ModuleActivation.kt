/*
 * Three states of module detection: detecting, inactive, active.
 */
package com.jalderex.wallpapersetter

enum class ModuleActivation { DETECTING, INACTIVE, ACTIVE }
