/*
 * Hosts a page whose view comes from a generated binding that is created in onCreateView and
 * released in onDestroyView. While the view is being created, it reads the stored "payed"
 * preference to set the paid flag. Each time the page starts, it asks the host MainActivity to
 * show the bottom navigation if it is hidden, which is the reverse of what CodeFragment does.
 */
package com.gallabex.matlab.page3

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.SharePayed
import com.gallabex.matlab.databinding.FragmentNotificationsBinding

     //指代page3
class NotificationsFragment : Fragment() {

    private var _binding: FragmentNotificationsBinding? = null
    /**
     * Becomes true only when the stored "payed" string is non-null and not blank, and it is worked
     * out again every time the view is created.
     */
    var payed:Boolean = false//是否付费默认没付费
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    private lateinit var notificationsViewModel: NotificationsViewModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        notificationsViewModel = ViewModelProvider(this).get(NotificationsViewModel::class.java)
        _binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        val root: View = binding.root
        var payed_json = SharePayed.getString("payed",requireContext())
        Log.d("aaa",payed_json.toString())
        if(!payed_json.isNullOrBlank()){
            Log.d("aaa","付费了")
            payed = true
        }else{
            Log.d("aaa","没付费")
            payed = false
        }
        notificationsViewModel.text.observe(viewLifecycleOwner) {

        }

        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from keeping the destroyed view tree alive, and
        // any access to binding after this point throws.
        _binding = null
    }
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        // The cast throws if any other activity hosts this fragment.
        val mainActivity = activity as MainActivity
        if(mainActivity.isShowing==false){
            mainActivity.showBottomNavigationView()
        }
    }

}
