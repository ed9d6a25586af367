/*
 * Names the string actions a caller can request, such as finding nodes, reading windows, walking
 * parents and children, or checking the running state, current package and current activity.
 */
package org.belsarix.plugin.vis.utils

object Actions {

    const val CURRENT_ACTIVITY = "currentActivity"

    const val GET_WINDOWS = "getWindows"

    const val GET_WINDOW = "getWindow"

    const val FIND_ONCE = "findOnce"

    const val FIND = "find"

    const val CURRENT_PACKAGE_NAME = "currentPackageName"

    const val GET_PARENT = "getParent"

    const val GET_CHILDREN = "getChildren"

    const val GET_CHILD = "getChild"

    const val IS_RUNNING = "isRunning"

    const val FIND_ONE = "findOne"
}
