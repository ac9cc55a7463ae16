/*
 * Generic response envelope: a message, a typed items payload, and a field-to-messages errors map
 * that stays null when absent.
 */
package ir.cyvivel.doctoreto.configs.retrofit

import com.google.gson.annotations.SerializedName
import java.util.HashMap

class BaseResponse<Items> where Items : Any {
    @SerializedName("message")
    lateinit var message: String

    @SerializedName("items")
    lateinit var items: Items

    @SerializedName("errors")
    var errors: HashMap<String, Array<String>>? = null
}
