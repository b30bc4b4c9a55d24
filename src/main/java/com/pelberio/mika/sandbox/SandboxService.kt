/*
 * Defines SandboxService, whose behavior comes entirely from its superclass SandboxForeground.
 */
package com.pelberio.mika.sandbox

import com.pelberio.mika.cap.sandbox.SandboxForeground

class SandboxService : SandboxForeground() {

}
