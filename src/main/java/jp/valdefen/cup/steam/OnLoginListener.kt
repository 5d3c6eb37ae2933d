package jp.valdefen.cup.steam

/** result is one of SteamClient's result codes; query is the OpenID response's query string on success, else "". */
interface OnLoginListener {
    fun onLogin(result: Int, query: String)
}
