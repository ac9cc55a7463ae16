/*
 * Fetches the latest app release. Each instance creates its Retrofit service once from Client, and
 * checkUpdates enqueues the GET asynchronously, passing the wrapped CheckUpdate to the caller's
 * Callback.
 */
package ir.cyvivel.doctoreto.apis.update

import ir.cyvivel.doctoreto.configs.retrofit.BaseResponse
import ir.cyvivel.doctoreto.configs.retrofit.Client
import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET

class UpdateApis {
    interface ApiInterface {
        @GET("/api/web/patient/v1/mobile-applications/latest/type/1")
        fun checkUpdates(): Call<BaseResponse<CheckUpdate>>
    }

    private val apiService: ApiInterface = Client.retrofit().create(ApiInterface::class.java)

    fun checkUpdates(callback: Callback<BaseResponse<CheckUpdate>>) {
        apiService.checkUpdates().enqueue(callback)
    }
}
