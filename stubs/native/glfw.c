/* Stand-in for GLFW's Win32 natives as LWJGL's GLFWNativeWin32 loads them: glfwGetWin32Window hands out the HWND of
 * the stand-in window (854x480); LWJGL needs the other three to exist before it loads the class. No window opens. */
#include "standin.h"

#include <stddef.h>

static Window window = {854, 480};

const Window *glfwGetWin32Window(void *glfw_window) {
    trace("glfwGetWin32Window %s", glfw_window ? "window" : "NULL");
    return glfw_window ? &window : NULL;
}

const char *glfwGetWin32Adapter(void *monitor) {
    return NULL;
}

const char *glfwGetWin32Monitor(void *monitor) {
    return NULL;
}

void *glfwAttachWin32Window(void *handle, void *share) {
    return NULL;
}
