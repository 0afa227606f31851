// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
