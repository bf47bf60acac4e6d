/*
 * Binds a list of countries to rows inflated from item_country, looking up each flag through the
 * optional picker. A row's click writes that country to the shared "DATA" preferences through
 * Constant, so the next screen that reads the best server sees it. The click then either calls the
 * listener, which the caller sets through setOnItemClickListener, or takes the default reconnect
 * path. The listener is read when the click happens, so it can be set at any time before then.
 */
package com.melranor.solsol.Adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melranor.solsol.Model.Parent_Server_Adapter
import com.melranor.solsol.R
import com.melranor.solsol.Utils.Constant
import com.usa_vpn.country_picker.Country_Flag_Picker

/**
 * One row a country: its flag, its name and how many servers it has. A click stores the row's
 * server as the best server, then calls the listener; with none set, it asks the home screen to
 * reconnect through the "receiver_connection" broadcast and closes the activity it is shown in.
 */
class Free_Adapter(
    private val context: Context?,
    private val countries: ArrayList<Parent_Server_Adapter>,
    private val picker: Country_Flag_Picker?
) : RecyclerView.Adapter<Free_Adapter.Holder>() {
    /**
     * Null until setOnItemClickListener runs; null selects the broadcast-and-finish path in the
     * click handler.
     */
    private var listener: (() -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.country_flag)
        val name: TextView = view.findViewById(R.id.country_name)
        val count: TextView = view.findViewById(R.id.server_count)
    }

    fun setOnItemClickListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false))

    override fun getItemCount(): Int = countries.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val country = countries[position]
        // A missing picker, a country name the picker does not know, or a result of 0 all give 0,
        // which the next line replaces with the default flag.
        val flag = picker?.findCountry(country.v2ray_country_name)?.flagResId() ?: 0
        holder.flag.setImageResource(if (flag != 0) flag else R.drawable.ic_flag_default)
        holder.name.text = country.v2ray_country_name
        holder.count.text = holder.itemView.context.getString(R.string.servers_count, country.citiesList.size)
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            // Runs before either branch, so the listener and the receiver of the reconnect
            // broadcast both read this country as the best server.
            Constant.setBestServer(context.getSharedPreferences("DATA", Context.MODE_PRIVATE), country)
            val listener = listener
            if (listener != null) {
                listener()
            } else {
                // Set before sending because, as the test reconnectBroadcastIsIgnoredWithoutIsRun
                // checks, the home screen does not start a connect for this broadcast unless
                // IS_RUN is set.
                Constant.IS_RUN = true
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent("receiver_connection").putExtra("should_connect", true)
                )
                (this.context as? Activity)?.finish()
            }
        }
    }
}
