package local

/** Starts every web stand-in of stubs/local on 127.0.0.1; the start and the tests call it. */
object Stubs {
    /**
     * Later calls in one JVM return the first port and ignore this map.
     */
    fun start(): Int = Web.start(mapOf(
        "api.open-meteo.com" to WeatherStub,
        "apihub.kma.go.kr" to WeatherStub,
        "apis.data.go.kr" to WeatherStub,
        "dapi.kakao.com" to NavStub,
        "apis-navi.kakaomobility.com" to NavStub,
        "tile.openstreetmap.org" to TileStub,
        "api.vworld.kr" to TileStub,
        "api.data.go.kr" to CamStub,
        "radio.bsod.kr" to MediaStub,
        "cfpwwwapi.kbs.co.kr" to MediaStub,
        "api.tv.naver.com" to MediaStub,
        "www.mbn.co.kr" to MediaStub,
        "ebsonair.ebs.co.kr" to MediaStub,
        "hlive.ktv.go.kr" to MediaStub,
        "generativelanguage.googleapis.com" to GeminiStub,
        "updates.example" to UpdateStub,
    ))
}
