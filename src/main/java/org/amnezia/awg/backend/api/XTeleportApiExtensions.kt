/*
 * Turns the raw support-ticket call into a SupportTicketResponse. It throws HttpException for
 * non-2xx statuses and builds a fallback from the request description when the body is empty or
 * unparsable.
 */
package org.amnezia.awg.backend.api

import com.google.gson.Gson
import retrofit2.HttpException

suspend fun XTeleportApi.createSupportTicketTolerant(token: String, request: SupportTicketRequest): SupportTicketResponse {
    val response = createSupportTicketRaw(token, request)
    if (!response.isSuccessful) throw HttpException(response)
    val rawBody = response.body()?.string()?.trim().orEmpty()
    if (rawBody.isEmpty()) {
        return SupportTicketResponse("", request.description, "created", null, "")
    }
    // An unparsable body still counts as a created ticket
    return try {
        // A literal JSON null body makes !! throw inside the try, which also yields the fallback.
        Gson().fromJson(rawBody, SupportTicketResponse::class.java)!!
    } catch (e: Exception) {
        SupportTicketResponse("", request.description, "created", null, "")
    }
}
