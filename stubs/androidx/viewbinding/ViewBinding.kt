// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the one member the bindings use.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
