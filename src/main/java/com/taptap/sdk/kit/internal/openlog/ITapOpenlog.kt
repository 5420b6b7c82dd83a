package com.taptap.sdk.kit.internal.openlog

/** The openlog of one project, as the openlog module hands it out ("obtainOpenlog"). */
interface ITapOpenlog {
    fun reportBusinessLog(action: String, properties: Map<String, String>)

    fun reportTechnicalLog(action: String, properties: Map<String, String>)
}
