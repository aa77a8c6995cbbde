/*
 * Fragment with two tabs: a searchable user list and an expandable list of circles. onCreateView
 * attaches the tab pager and builds both presenters, and onViewCreated links the tabs to the
 * pager. When the pager adds its last page, onLastPageAdded finds both lists, wires their clicks
 * and starts both loads. Results return through showUsers and showCircles. Clicking a circle
 * fetches its members, stores them on the circle and rebinds the list. Search filters loadedUsers
 * into userList, and user clicks index into userList.
 */
package com.torderel.android.sc.presentation.ui.fragments

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.SimpleExpandableListAdapter
import com.equiis.collaborator.R
import com.torderel.android.api.ApiRequests
import com.torderel.android.api.ResponseCallback
import com.torderel.android.model.ApiError
import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread
import com.torderel.android.sc.domain.executor.impl.ThreadExecutor
import com.torderel.android.sc.domain.model.Circle
import com.torderel.android.sc.domain.model.User
import com.torderel.android.sc.domain.repository.CircleRepository
import com.torderel.android.sc.domain.repository.UserRepository
import com.torderel.android.sc.presentation.presenters.CircleListView
import com.torderel.android.sc.presentation.presenters.CircleListView.CircleListCallback
import com.torderel.android.sc.presentation.presenters.UserListView
import com.torderel.android.sc.presentation.presenters.UserListView.UserListCallback
import com.torderel.android.sc.presentation.presenters.impl.CirclePresenter
import com.torderel.android.sc.presentation.presenters.impl.UserPresenter
import com.torderel.android.sc.presentation.ui.adapters.TabPagerAdapter
import com.torderel.android.sc.presentation.ui.adapters.TabPagerAdapter.PagerListener
import com.torderel.android.sc.thread.MainThreadImpl
import com.torderel.android.sc.util.CircleRepositoryImpl
import com.torderel.android.sc.util.GsonProvider
import com.torderel.android.sc.util.UserRepositoryImpl
import com.torderel.android.ui.fragment.SearchFragment
import com.torderel.android.ui.helper.ActivityLauncher
import com.torderel.android.ui.view.SnackbarHelper
import com.torderel.android.util.UtilityFunctions
import org.json.JSONObject

class SecureContactsFragment : SearchFragment(R.string.search),
    ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener,
    CircleListCallback,
    UserListCallback,
    PagerListener {
    /**
     * Reads view!!, so the first access must come after onCreateView; onViewCreated is the first
     * reader.
     */
    private val tabLayout: TabLayout by lazy { view!!.findViewById<View>(R.id.tabs) as TabLayout }
    /**
     * Set in initPresenters and loaded from onLastPageAdded.
     */
    private var circlePresenter: CircleListView? = null
    private var progressDialog: SnackbarHelper? = null
    private var progressView: View? = null
    /**
     * Always set together with the user adapter, so a clicked position indexes the same list that
     * is displayed.
     */
    private lateinit var userList: List<User>
    /**
     * Every user of the last load; the search box filters this into userList.
     */
    private var loadedUsers: List<User> = emptyList()
    /**
     * -1 means no circle's members have been fetched yet; otherwise it is the group whose members
     * were loaded last.
     */
    private var selectedGroup = -1
    private var viewPager: ViewPager? = null
    private var userListView: ListView? = null
    private var circleListView: ExpandableListView? = null
    private var userPresenter: UserListView? = null
    /**
     * Indexed by group position; bindCircles builds groups in this same order.
     */
    private var circles: List<Circle> = emptyList()
    /**
     * Child rows are built only from a circle's memberList, so a child click implies that list was
     * set, which the !! relies on.
     */
    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val user = circles[groupPosition].memberList!![childPosition]
        ActivityLauncher.openUserProfile(user.alias, true, requireActivity())
        return true
    }

    /**
     * Example: with selectedGroup -1, clicking group 2 returns true, so the list does not toggle
     * it yet. The members request runs, and on success selectedGroup becomes 2 and bindCircles
     * expands it. Clicking group 2 again returns false, so the list's default toggle collapses or
     * expands it without a new request.
     */
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        val circle = circles[groupPosition]
        val circleId = circle.circleId
        var stopPropagation = false
        if (selectedGroup != groupPosition) {
            stopPropagation = true
            showLoading()
            ApiRequests.getCircleMemberList(
                requireActivity(),
                object : ResponseCallback<JSONObject, ApiError> {
                    override fun onError(o: ApiError) {
                        hideLoading()
                    }

                    override fun onSuccess(o: JSONObject) {
                        // The response can arrive after the fragment is detached; bindCircles
                        // calls requireActivity, which would then throw.
                        if (!isAdded) return
                        val response = o
                        val memberList: MutableList<User> =
                            GsonProvider.getGson().fromJson(response.toString(), MemberListToken().type)
                        // Looks up the circle again at response time from the current circles
                        // list.
                        val circle = circles[groupPosition]
                        circle.memberList = memberList
                        selectedGroup = groupPosition
                        bindCircles(circles)
                        hideLoading()
                    }
                },
                circleId
            )
        }
        return stopPropagation
    }

    override fun showCircles(users: List<Circle>) {
        // Presenter callbacks can arrive after detach, so they return early then.
        if (!isAdded) return
        circles = users
        bindCircles(circles)
    }

    /**
     * Keeps the full list for search and shows every user through toString. A load replaces any
     * filtered view with the full list.
     */
    override fun showUsers(users: List<User>) {
        if (!isAdded) return
        loadedUsers = users
        userList = users
        userListView!!.adapter = ArrayAdapter<Any?>(
            requireActivity(),
            android.R.layout.simple_list_item_1,
            users
        )
    }

    /**
     * Safe-call because progressView exists only after onCreateView.
     */
    override fun showLoading() {
        progressView?.setVisibility(View.VISIBLE)
    }

    override fun hideLoading() {
        progressView?.setVisibility(View.GONE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Presenters are created here but not loaded; loading waits for onLastPageAdded, when the
     * lists exist.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_secure_contacts, container, false)
        viewPager = rootView.findViewById<View>(R.id.pager) as ViewPager
        viewPager!!.adapter = TabPagerAdapter(requireActivity(), this)
        progressDialog = SnackbarHelper(requireActivity())
        progressView = rootView.findViewById(R.id.pv_main)
        initPresenters()
        UtilityFunctions.hideKeyboard(requireActivity())
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tab titles come from TabPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun onPause() {
        super.onPause()
        UtilityFunctions.hideKeyboard(requireActivity())
    }

    /**
     * Both presenters share one executor and main thread and use this fragment as their view.
     */
    fun initPresenters() {
        val userRepo: UserRepository = UserRepositoryImpl(requireActivity())
        val executor: Executor = ThreadExecutor.getExecutor()
        val mainThread: MainThread = MainThreadImpl.getMainThread()
        userPresenter = UserPresenter(executor, mainThread, this, userRepo)
        val circleRepo: CircleRepository = CircleRepositoryImpl(requireActivity())
        circlePresenter = CirclePresenter(executor, mainThread, this, circleRepo)
    }

    /**
     * Shows the loaded users whose name contains the query, ignoring case; an empty query shows
     * them all again.
     */
    override fun onSearchQuery(query: String?) {
        // A null query becomes empty, and every string contains the empty string, so all users
        // show. Example: "an" matches "Dana" and "ANNA", because toString is both what is searched
        // and what is displayed.
        searchQuery = query ?: ""
        val matches = loadedUsers.filter { it.toString().contains(searchQuery, ignoreCase = true) }
        userList = matches
        // Before the user page exists, the result is kept only in userList.
        userListView?.adapter = ArrayAdapter<Any?>(
            requireActivity(),
            android.R.layout.simple_list_item_1,
            matches
        )
    }

    /**
     * The pages sit inside this fragment's view, so view!! can find both lists once the last page
     * is added. Each call rewires the listeners and triggers both loads again.
     */
    override fun onLastPageAdded() {
        userListView = view!!.findViewById<View>(R.id.user_list) as ListView
        circleListView = view!!.findViewById<View>(R.id.circle_list) as ExpandableListView
        circleListView?.setOnGroupClickListener(this)
        circleListView?.setOnChildClickListener(this)
        userListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val currentUser = userList[position]
                ActivityLauncher.openUserProfile(currentUser.alias, true, requireActivity())
            }
        }
        userPresenter!!.load()
        circlePresenter!!.load()
    }

    /**
     * Builds one group map per circle, for example nMembers 3 giving "3 Participants", plus one
     * child map per member. A circle with a null memberList gets no children.
     */
    private fun bindCircles(circles: List<Circle>) {
        val groupData: MutableList<Map<String?, String?>?> =
            ArrayList<Map<String?, String?>?>()
        val childData: MutableList<MutableList<Map<String?, String?>?>?> =
            ArrayList<MutableList<Map<String?, String?>?>?>()
        for (circle in circles) {
            groupData.add(mapOf("ROOT_NAME" to circle.toString(), "COUNT" to circle.nMembers.toString() + " Participants"))
            val participants = ArrayList<Map<String?, String?>?>()
            circle.memberList?.forEach {
                participants.add(mapOf("CHILD_NAME" to it.toString()))
            }
            childData.add(participants)
        }
        //ROOT_NAME and COUNT must be same as the parameter of SimpleExpandableListAdapter
        circleListView?.setAdapter(
            SimpleExpandableListAdapter(
                requireActivity(),
                groupData,
                android.R.layout.simple_expandable_list_item_2,
                arrayOf("ROOT_NAME", "COUNT"),
                intArrayOf(android.R.id.text1, android.R.id.text2),
                childData,
                android.R.layout.simple_expandable_list_item_1,
                arrayOf("CHILD_NAME"), intArrayOf(android.R.id.text1)
            )
        )

        //Expand the list if we already clicked on a circle's name.
        if (selectedGroup != -1) circleListView?.expandGroup(selectedGroup)
    }
}
