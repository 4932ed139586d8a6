/*
 * Sorts interfaces whose names start with "wlan" first.
 */
package app.belnevex.vault.remote

import java.net.NetworkInterface

private class WifiInterfaceComparator : Comparator<NetworkInterface> {
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int =
        compareValues(o1.name.startsWith("wlan").not(), o2.name.startsWith("wlan").not())
}
