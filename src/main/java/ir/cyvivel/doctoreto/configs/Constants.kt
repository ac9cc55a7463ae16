package ir.cyvivel.doctoreto.configs

class Constants {
    companion object {
        /**
         * Retrofit base URL; it must be an absolute http(s) URL or building Retrofit throws.
         * The system property api.endpoint, read at each use, points it elsewhere (the stand-in update server).
         */
        val API_ENDPOINT: String
            get() = System.getProperty("api.endpoint") ?: "https://api.medbook.example"
    }
}
