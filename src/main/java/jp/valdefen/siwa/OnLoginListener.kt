package jp.valdefen.siwa

/** result is one of SiwaClient's RESULT_ codes; data is what the page posted on success, else "". */
interface OnLoginListener {
    fun onLogin(result: Int, data: String)
}
