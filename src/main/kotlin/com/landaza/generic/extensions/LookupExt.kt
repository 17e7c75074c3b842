package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.Resolver
import org.xbill.DNS.SimpleResolver

/**
 * dnsjava can't see Android's DNS servers by itself: points the lookup at those of the active network,
 * over TCP, and leaves its resolver when the device names none.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isEmpty()) {
        return
    }
    setResolver(ExtendedResolver(servers.map<InetAddress, Resolver> { SimpleResolver(it).apply { setTCP(true) } }))
}
