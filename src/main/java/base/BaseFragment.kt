package base

import androidx.fragment.app.Fragment

/** Base of the cleaner's tab fragments. */
open class BaseFragment : Fragment()
