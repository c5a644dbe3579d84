/*
 * Suspends while collecting LicenseManager.licensed, re-rendering the activity's current queue
 * state on each emission.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.license.LicenseManager

suspend fun observeLicensed(activity: MainActivity) {
    LicenseManager.licensed.collect(LicensedCollector(activity))
}
