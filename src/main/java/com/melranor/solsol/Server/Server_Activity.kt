/*
 * Shows the server list in a bottom sheet, grouped by country. onCreate reads the cached server
 * JSON from the "DATA" preferences and turns it into one parent entry per country, whose
 * citiesList holds every server of that country. Those entries go, with a country flag picker, to
 * Free_Adapter on the sheet's RecyclerView. The sheet is shown whether or not the cache held any
 * servers.
 */
package com.melranor.solsol.Server

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melranor.solsol.Adapter.Free_Adapter
import com.melranor.solsol.Model.Api
import com.melranor.solsol.Model.Cities_Server_List_Pojo
import com.melranor.solsol.Model.Parent_Server_Adapter
import com.melranor.solsol.Model.api_model
import com.melranor.solsol.R
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.viewmodel.MainViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.usa_vpn.country_picker.Country
import com.usa_vpn.country_picker.Country_Flag_Picker
import com.usa_vpn.country_picker.listeners.OnCountryPickerListener

class Server_Activity : AppCompatActivity(), OnCountryPickerListener {
    var recycler_free_server: RecyclerView? = null
    /**
     * The grouped list given to the adapter. onCreate builds it only while it is still empty.
     */
    private var serversList: ArrayList<Parent_Server_Adapter> = ArrayList()
    var freeCountries: Free_Adapter? = null
    var free_response_modelArrayList: ArrayList<api_model>? = null
    var server_preference: SharedPreferences? = null
    var mainViewModel: MainViewModel? = null
    var dialogsercerlist: BottomSheetDialog? = null
    var countryFlagPicker: Country_Flag_Picker? = null
    var apimodels: ArrayList<api_model>? = ArrayList()

    /**
     * Returns null when the preferences are not open, when the stored text is empty, or when
     * reading or parsing throws. A missing key also ends there, because the non-null assertion
     * throws inside the try. The return type requires Api to be a list of api_model.
     */
    fun getAll__Servers_from_cache(): ArrayList<api_model>? {
        val gson = Gson()
        try {
            if (server_preference != null) {
                val json = server_preference!!.getString("server_list_cache", null)
                if (json!! != "") {
                    return gson.fromJson(json, Api::class.java)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Groups the servers by country; each entry keeps all servers of its country.
    fun getCitiesList(responseModelList: ArrayList<api_model>?): ArrayList<Parent_Server_Adapter> {
        // Countries keep the order of their first server, and that server supplies the parent's
        // fields. Example: [A in US, B in DE, C in US] gives US from A with cities A and C, then
        // DE from B with city B. The inner rescan makes this quadratic in the list size.
        val uniqueList = ArrayList<Parent_Server_Adapter>()
        if (responseModelList != null && responseModelList.size > 0) {
            for (responseModel in responseModelList) {
                // Servers of a country already seen are skipped, because the inner loop below
                // collected them when the country first appeared.
                if (!isExist(uniqueList, responseModel.v2ray_country_name)) {
                    val response_model = Parent_Server_Adapter()
                    response_model.id = responseModel.id
                    response_model.v2ray_server_name = responseModel.v2ray_server_name
                    response_model.v2ray_flag_name = responseModel.v2ray_flag_name
                    response_model.v2ray_country_name = responseModel.v2ray_country_name
                    response_model.v2ray_city = responseModel.v2ray_city
                    response_model.v2ray_config = responseModel.v2ray_config
                    response_model.v2ray_ip = responseModel.v2ray_ip
                    response_model.v2ray_server_type = responseModel.v2ray_server_type
                    response_model.ping_val = responseModel.ping_val
                    response_model.v2ray_server_status = responseModel.v2ray_server_status


                    val citiesList =
                        ArrayList<Cities_Server_List_Pojo>()
                        // Rescans the whole list, including the current server, so each citiesList
                        // has at least one entry and keeps the input order.
                        for (j in responseModelList.indices) {
                            // Matching is case-sensitive, and servers with a null country name are
                            // grouped together because null equals null here.
                            if (responseModel.v2ray_country_name.equals(responseModelList[j].v2ray_country_name)) {
                                val citiesServerListPojo = Cities_Server_List_Pojo()
                                citiesServerListPojo.id = responseModelList[j].id
                                citiesServerListPojo.v2ray_server_name =
                                    responseModelList[j].v2ray_server_name
                                citiesServerListPojo.v2ray_flag_name =
                                    responseModelList[j].v2ray_flag_name
                                citiesServerListPojo.v2ray_country_name =
                                    responseModelList[j].v2ray_country_name
                                citiesServerListPojo.v2ray_city = responseModelList[j].v2ray_city
                                citiesServerListPojo.v2ray_config = responseModelList[j].v2ray_config
                                citiesServerListPojo.v2ray_ip = responseModelList[j].v2ray_ip
                                citiesServerListPojo.v2ray_server_type =
                                    responseModelList[j].v2ray_server_type
                                citiesServerListPojo.ping_val = responseModelList[j].ping_val
                                citiesServerListPojo.v2ray_server_status = responseModelList[j].v2ray_server_status
                                citiesList.add(citiesServerListPojo)
                        }
                    }
                    response_model.citiesList = citiesList
                    uniqueList.add(response_model)
                }
            }
        }
        return uniqueList
    }

    /**
     * Linear search by exact country name over the groups built so far; it returns false for an
     * empty list.
     */
    fun isExist(
        data: ArrayList<Parent_Server_Adapter>,
        countryName: String?
    ): Boolean {
        for (i in data.indices) {
            if (data[i].v2ray_country_name.equals(countryName)) {
                return true
            }
        }
        return false
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        server_preference =
            getSharedPreferences("DATA", Context.MODE_PRIVATE)
        if (server_preference!!.contains("is_show_darkmode")) {
            setContentView(R.layout.server)
        } else {
            setContentView(R.layout.server)
        }
        Constant.set_status_bar(this)
        server_preference = getSharedPreferences("DATA", Context.MODE_PRIVATE)
        // The view model is scoped to this activity and starts listening for broadcasts before the
        // list is built.
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        mainViewModel!!.startListenBroadcast()
        dialogsercerlist = BottomSheetDialog(this, R.style.SheetDialog)

        dialogsercerlist!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches don't close the sheet; only a call to dismiss does.
        dialogsercerlist!!.setCancelable(false)
        // The content must be set before findViewById below, or the RecyclerView lookup finds
        // nothing and the later !! fails.
        dialogsercerlist!!.setContentView(R.layout.dialog_server_list)
        recycler_free_server =
            dialogsercerlist?.findViewById(R.id.recycler_view)

        // Built with this activity as listener; onSelectCountry below ignores selections.
        countryFlagPicker = Country_Flag_Picker
            .Builder().with(this).listener(this).build()

        apimodels = ArrayList()
        free_response_modelArrayList = java.util.ArrayList()

        // Replaces the empty list set just above with the cache result, which can be null.
        apimodels = getAll__Servers_from_cache()

        if (!apimodels.isNullOrEmpty()) {
            // A copy, so the grouping reads its own list rather than the cache result.
            free_response_modelArrayList = ArrayList(apimodels!!)
            if (serversList.size == 0) serversList =
                getCitiesList(free_response_modelArrayList)
            if (serversList.isNotEmpty()) {
                if (apimodels!!.isNotEmpty()) {
                    freeCountries = Free_Adapter(
                        this, serversList,
                       countryFlagPicker
                    )
                    recycler_free_server!!.layoutManager =
                        LinearLayoutManager(
                            this,
                            RecyclerView.VERTICAL,
                            false
                        )
                    // Turns off nested scrolling for the RecyclerView inside the bottom sheet.
                    ViewCompat.setNestedScrollingEnabled(recycler_free_server!!, false)
                    recycler_free_server!!.adapter = freeCountries
                }
            }
        }
        // Shown even when no adapter was set, in which case the sheet opens with no servers
        // listed.
        if (dialogsercerlist != null) {
            dialogsercerlist!!.show()
        }
    }

    // Country selection needs no handling here.
    override fun onSelectCountry(countryNames: Country) {
    }
}
