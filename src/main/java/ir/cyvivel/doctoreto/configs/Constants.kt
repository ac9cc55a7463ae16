package ir.cyvivel.doctoreto.configs

class Constants {
    companion object {
        /**
         * Retrofit base URL; it must be an absolute http(s) URL or building Retrofit throws.
         */
        const val API_ENDPOINT = "https://api.medbook.example"
    }
}
