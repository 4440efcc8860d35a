/*
 * Gson model for a third-party user token and session id, compared by value on both fields.
 * @Expose keeps both fields when Gson is built to skip fields that lack it.
 */
package com.es.CEdev.models.thirdparty

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ThirdPartyUserMetadata (
    @SerializedName("pp_user_token")
    @Expose
    val thirdPartyUserToken: String = "",

    @SerializedName("pp_session_id")
    @Expose
    val thirdPartyUserSession: String = ""
) {
    override fun equals(other: Any?) =
        this === other || (other is ThirdPartyUserMetadata && thirdPartyUserToken == other.thirdPartyUserToken && thirdPartyUserSession == other.thirdPartyUserSession)

    /**
     * For example, token "a" and session "b" hash to 31 * "a".hashCode() + "b".hashCode(), which
     * fits the field-by-field equals().
     */
    override fun hashCode() = 31 * thirdPartyUserToken.hashCode() + thirdPartyUserSession.hashCode()

    override fun toString(): String {
        return "ThirdPartyUserMetadata(thirdPartyUserToken=$thirdPartyUserToken, thirdPartyUserSession=$thirdPartyUserSession)"
    }
}
