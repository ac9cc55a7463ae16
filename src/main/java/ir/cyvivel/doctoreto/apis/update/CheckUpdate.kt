/*
 * Gson model of the latest-release payload: name, version code, description, an integer optional
 * flag, and market download URLs read from the hyphenated app-markets key.
 */
package ir.cyvivel.doctoreto.apis.update

import com.google.gson.annotations.SerializedName

class CheckUpdate {

    @SerializedName("name")
    lateinit var name: String

    @SerializedName("version_code")
    var versionCode: Int = 0

    @SerializedName("app-markets")
    lateinit var appMarket: Array<AppMarket>

    @SerializedName("description")
    lateinit var description: String

    @SerializedName("optional")
    var optional: Int = 0

    class AppMarket {
        @SerializedName("url")
        lateinit var url: String
    }

}
