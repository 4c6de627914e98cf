// Stand-in for Anko's support fragment builder (org.jetbrains.anko.support.v4), which no registry
// here serves: Fragment.UI { } builds a view tree whose root is the context's view.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoContextImpl

fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
    AnkoContextImpl<Fragment>(requireActivity(), this).apply { init() }
