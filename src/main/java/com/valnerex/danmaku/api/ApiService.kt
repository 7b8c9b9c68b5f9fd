/*
 * Declares the Retrofit endpoints for one backend: sign-in and tokens, the user's account and
 * invitation data, live shows with their products, scripts, queue, audio and generation batches,
 * buyin accounts, the product catalogue, voices, uploads, billing, payments, invoices, feedback
 * and live runtimes. Every method is a suspend function that returns Retrofit's Response around an
 * ApiResponse envelope. An HTTP error status therefore comes back as a value with isSuccessful
 * false, while network failures are thrown from the call, so callers check the status before
 * reading the body. login, register and refresh all yield a TokenResponse, and refresh and logout
 * share the RefreshRequest body.
 */
package com.valnerex.danmaku.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime. No path starts with a slash, so each is
 * resolved relative to the base URL's path; a base URL whose last segment lacks a trailing slash
 * would have that segment replaced.
 */
interface ApiService {
    @POST("v1/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<ApiResponse<TokenResponse>>

    /**
     * Takes the same RefreshRequest as logout and returns the same TokenResponse type as login, so
     * one token-handling path can consume all three results.
     */
    @POST("v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Response<ApiResponse<TokenResponse>>

    @POST("v1/auth/logout")
    suspend fun logout(@Body body: RefreshRequest): Response<ApiResponse<MutationResult>>

    @POST("v1/auth/sms/send")
    suspend fun sendSms(@Body body: SmsRequest): Response<ApiResponse<SmsSendResult>>

    @POST("v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<ApiResponse<TokenResponse>>

    @POST("v1/users/me/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<ApiResponse<MutationResult>>

    @GET("v1/users/me")
    suspend fun me(): Response<ApiResponse<User>>

    @GET("v1/users/me/invitees")
    suspend fun invitees(): Response<ApiResponse<InviteeTree>>

    @GET("v1/users/me/invitation-summary")
    suspend fun invitationSummary(): Response<ApiResponse<InvitationSummary>>

    @GET("v1/users/me/invite-income")
    suspend fun inviteIncome(): Response<ApiResponse<InviteIncomeSnapshot>>

    @GET("v1/live/roles")
    suspend fun liveRoles(): Response<ApiResponse<LiveRoleList>>

    @GET("v1/live/shows")
    suspend fun liveShows(): Response<ApiResponse<LiveShowList>>

    /**
     * The body may be omitted; the default CopyLiveShowRequest() is then serialized by the
     * configured converter, so the POST still carries a body.
     */
    @POST("v1/live/shows/{id}/copy")
    suspend fun copyLiveShow(
        @Path("id") showId: String,
        @Body body: CopyLiveShowRequest = CopyLiveShowRequest()
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows")
    suspend fun createLiveShow(@Body body: CreateLiveShowRequest): Response<ApiResponse<LiveShowDto>>

    @GET("v1/live/shows/{id}")
    suspend fun liveShow(@Path("id") id: String): Response<ApiResponse<LiveShowDto>>

    @DELETE("v1/live/shows/{id}")
    suspend fun deleteLiveShow(@Path("id") id: String): Response<ApiResponse<MutationResult>>

    @PATCH("v1/live/shows/{id}")
    suspend fun updateLiveShow(
        @Path("id") id: String,
        @Body body: UpdateLiveShowRequest
    ): Response<ApiResponse<LiveShowDto>>

    /**
     * Shares the HTTP method and URL pattern with updateLiveShowProduct. Only the body differs: a
     * free-form JsonObject here against a typed request there, so the fields put in the JsonObject
     * are all that separate the two calls.
     */
    @PATCH("v1/live/shows/{id}/products/{product}")
    suspend fun updateScriptCount(
        @Path("id") id: String,
        @Path("product") productId: String,
        @Body body: JsonObject,
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products")
    suspend fun addLiveShowProduct(
        @Path("id") id: String,
        @Body body: AddLiveShowProductRequest
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products/import-buyin")
    suspend fun importBuyinProducts(
        @Path("id") id: String,
        @Body body: ImportBuyinProductsRequest,
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/stop")
    suspend fun stopLiveShow(
        @Path("id") id: String,
        @Body body: StopLiveShowRequest
    ): Response<ApiResponse<LiveShowDto>>

    /**
     * Retrofit leaves a null query parameter out of the URL. A first call with defaults therefore
     * sends only limit=50, and a later call can add a value, for example
     * interactions?after=120&limit=50.
     */
    @GET("v1/live/shows/{id}/interactions")
    suspend fun liveShowInteractions(
        @Path("id") id: String,
        @Query("after") after: Int? = null,
        @Query("limit") limit: Int = 50
    ): Response<ApiResponse<LiveInteractionsList>>

    @POST("v1/live/shows/{id}/plugin/connection-code")
    suspend fun liveShowPluginCode(@Path("id") id: String): Response<ApiResponse<PluginConnectionCode>>

    @GET("v1/live/shows/{id}/plugin/status")
    suspend fun liveShowPluginStatus(@Path("id") id: String): Response<ApiResponse<LivePluginStatus>>

    @POST("v1/live/shows/{id}/plugin/disconnect")
    suspend fun liveShowPluginDisconnect(@Path("id") id: String): Response<ApiResponse<LivePluginStatus>>

    @GET("v1/live/shows/{id}/queue")
    suspend fun liveShowQueue(@Path("id") id: String): Response<ApiResponse<LiveShowQueueList>>

    @POST("v1/live/shows/{id}/queue")
    suspend fun enqueueLiveShowItem(
        @Path("id") id: String,
        @Body body: EnqueueLiveShowRequest
    ): Response<ApiResponse<LiveQueueItem>>

    /**
     * Retry carries a ShowBillableRequest, the same type the audio generate and retry calls take,
     * while cancel below sends no body.
     */
    @POST("v1/live/shows/{id}/queue/{itemId}/retry")
    suspend fun retryLiveShowQueueItem(
        @Path("id") id: String,
        @Path("itemId") itemId: String,
        @Body body: ShowBillableRequest
    ): Response<ApiResponse<LiveQueueItem>>

    @POST("v1/live/shows/{id}/queue/{itemId}/cancel")
    suspend fun cancelLiveShowQueueItem(
        @Path("id") id: String,
        @Path("itemId") itemId: String
    ): Response<ApiResponse<LiveQueueItem>>

    /**
     * Typed counterpart of updateScriptCount on the identical PATCH route.
     */
    @PATCH("v1/live/shows/{id}/products/{showProductId}")
    suspend fun updateLiveShowProduct(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: UpdateLiveShowProductRequest
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/generate")
    suspend fun generateLiveShowScript(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: GenerateLiveShowScriptRequest
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/review")
    suspend fun reviewLiveShowScript(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: ReviewScriptRequest
    ): Response<ApiResponse<ScriptReviewReport>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/review/ai")
    suspend fun reviewLiveShowScriptAi(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: ReviewScriptAiRequest
    ): Response<ApiResponse<ReviewScriptAiResult>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/review/context")
    suspend fun reviewLiveShowScriptContext(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: JsonObject,
    ): Response<ApiResponse<ScriptContextReport>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/review/apply")
    suspend fun saveLiveShowScriptDraft(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: SaveLiveShowScriptDraftRequest
    ): Response<ApiResponse<LiveShowDto>>

    /**
     * Both paging parameters are non-null Ints and are always sent. The defaults give
     * script-versions?page=1&page_size=20.
     */
    @GET("v1/live/shows/{id}/products/{product}/script-versions")
    suspend fun scriptVersions(
        @Path("id") id: String,
        @Path("product") productId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): Response<ApiResponse<ScriptVersionsPage>>

    /**
     * encoded = true makes Retrofit insert action exactly as given, without percent-encoding it,
     * so the caller must pass a value that is already valid in a URL path. version is an Int and
     * is written as a plain decimal segment. The reply is left as a raw JsonObject.
     */
    @POST("v1/live/shows/{id}/products/{product}/script-versions/{version}/{action}")
    suspend fun scriptVersionAction(
        @Path("id") id: String,
        @Path("product") productId: String,
        @Path("version") version: Int,
        @Path("action", encoded = true) action: String,
        @Body body: JsonObject,
    ): Response<ApiResponse<JsonObject>>

    @HTTP(method = "DELETE", path = "v1/live/shows/{id}/products/{product}/script-versions/{version}", hasBody = true)
    suspend fun clearScriptVersion(
        @Path("id") id: String,
        @Path("product") productId: String,
        @Path("version") version: Int,
        @Body body: JsonObject,
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/segment")
    suspend fun segmentLiveShowScript(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: SegmentLiveShowScriptRequest
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/approve")
    suspend fun approveLiveShowScript(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: ApproveLiveShowScriptRequest
    ): Response<ApiResponse<LiveShowDto>>

    /**
     * Clears the whole script for a show product. clearScriptVersion above targets a single
     * numbered version and sends a body.
     */
    @DELETE("v1/live/shows/{id}/products/{showProductId}/script")
    suspend fun clearLiveShowScript(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String
    ): Response<ApiResponse<LiveShowDto>>

    @POST("v1/live/shows/{id}/products/{showProductId}/script/polish")
    suspend fun polishLiveShowScript(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String,
        @Body body: PolishLiveShowScriptRequest
    ): Response<ApiResponse<LiveShowDto>>

    @DELETE("v1/live/shows/{id}/products/{showProductId}")
    suspend fun removeLiveShowProduct(
        @Path("id") id: String,
        @Path("showProductId") showProductId: String
    ): Response<ApiResponse<LiveShowDto>>

    /**
     * A PUT with a typed body that replaces the product order as a whole; the response is the full
     * LiveShowDto.
     */
    @PUT("v1/live/shows/{id}/products/order")
    suspend fun reorderLiveShowProducts(
        @Path("id") id: String,
        @Body body: ReorderLiveShowProductsRequest
    ): Response<ApiResponse<LiveShowDto>>

    @GET("v1/live/shows/{id}/reply-config")
    suspend fun liveReplyConfig(@Path("id") id: String): Response<ApiResponse<LiveReplyConfig>>

    @GET("v1/live/shows/{id}/reply-stats")
    suspend fun liveReplyStats(@Path("id") id: String): Response<ApiResponse<LiveReplyStats>>

    /**
     * PATCH with a LiveReplyConfigPatch. The server's updated LiveReplyConfig comes back, the same
     * type liveReplyConfig reads.
     */
    @PATCH("v1/live/shows/{id}/reply-config")
    suspend fun saveLiveReplyConfig(
        @Path("id") id: String,
        @Body body: LiveReplyConfigPatch
    ): Response<ApiResponse<LiveReplyConfig>>

    @GET("v1/buyin/accounts")
    suspend fun buyinAccounts(): Response<ApiResponse<BuyinAccountPage>>

    @POST("v1/buyin/accounts")
    suspend fun createBuyinAccount(@Body body: BuyinAccountRequest): Response<ApiResponse<BuyinAccount>>

    @GET("v1/buyin/accounts/{accountId}/live-room")
    suspend fun buyinLiveRoom(@Path("accountId") accountId: String): Response<ApiResponse<BuyinLiveRoom>>

    /**
     * A null status is dropped from the query. By default the request is plans?page=1&page_size=50
     * with no status parameter, and status=2, for instance, is added only when passed.
     */
    @GET("v1/buyin/accounts/{accountId}/plans")
    suspend fun buyinPlans(
        @Path("accountId") accountId: String,
        @Query("status") status: Int? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): Response<ApiResponse<BuyinPlanPage>>

    /**
     * The default SyncBuyinPlansRequest() lets callers trigger a sync with just the account id,
     * while the POST still sends a serialized body.
     */
    @POST("v1/buyin/accounts/{accountId}/sync")
    suspend fun syncBuyinAccount(
        @Path("accountId") accountId: String,
        @Body body: SyncBuyinPlansRequest = SyncBuyinPlansRequest()
    ): Response<ApiResponse<BuyinSyncResult>>

    @GET("v1/platforms")
    suspend fun platforms(): Response<ApiResponse<List<Platform>>>

    /**
     * status defaults to "active", not null, so it is sent unless the caller passes null
     * explicitly to drop it; platform_code and q are omitted while null. Example: products(query =
     * "tea") requests products?status=active&q=tea&page=1&page_size=50, with parameters in
     * declaration order.
     */
    @GET("v1/products")
    suspend fun products(
        @Query("status") status: String? = "active",
        @Query("platform_code") platformCode: String? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50,
    ): Response<ApiResponse<ProductList>>

    @GET("v1/products/{id}")
    suspend fun product(@Path("id") id: String): Response<ApiResponse<Product>>

    @POST("v1/products")
    suspend fun createProduct(@Body body: ProductRequest): Response<ApiResponse<Product>>

    /**
     * Takes a raw okhttp3 RequestBody, which Retrofit sends unchanged without running the
     * converter. The caller must therefore choose the media type and encode the content itself.
     */
    @PATCH("v1/products/{id}")
    suspend fun updateProduct(
        @Path("id") id: String,
        @Body body: okhttp3.RequestBody
    ): Response<ApiResponse<Product>>

    /**
     * Despite the delete name, this POSTs to the archive route and gets the resulting Product back
     * rather than a MutationResult.
     */
    @POST("v1/products/{id}/archive")
    suspend fun deleteProduct(@Path("id") id: String): Response<ApiResponse<Product>>

    @GET("v1/voices/builtin")
    suspend fun builtinVoices(): Response<ApiResponse<VoiceCatalog>>

    @GET("v1/voices/mine")
    suspend fun myVoices(): Response<ApiResponse<VoiceCatalog>>

    @GET("v1/voices/training-tiers")
    suspend fun voiceTrainingTiers(): Response<ApiResponse<VoiceTrainingTierCatalog>>

    @Multipart
    @POST("v1/voices")
    suspend fun createVoice(
        @Part("name") name: okhttp3.RequestBody,
        @Part("ref_text") refText: okhttp3.RequestBody?,
        @Part("request_id") requestId: okhttp3.RequestBody?,
        @Part("billing_quote") billingQuote: okhttp3.RequestBody?,
        @Part("consent_confirmed") consentConfirmed: okhttp3.RequestBody,
        @Part("consent_statement_version") consentStatementVersion: okhttp3.RequestBody,
        @Part("training_tier") trainingTier: okhttp3.RequestBody,
        @Part("training_tier_version") trainingTierVersion: okhttp3.RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<VoiceCharacter>>

    /**
     * Repeats createVoice's nine parts in the same order, with the voice id added to the path. The
     * nullable parts are again dropped when null, so a change to either form leaves the two out of
     * step unless both are edited.
     */
    @Multipart
    @POST("v1/voices/{id}/retry")
    suspend fun retryVoice(
        @Path("id") id: String,
        @Part("name") name: okhttp3.RequestBody,
        @Part("ref_text") refText: okhttp3.RequestBody?,
        @Part("request_id") requestId: okhttp3.RequestBody?,
        @Part("billing_quote") billingQuote: okhttp3.RequestBody?,
        @Part("consent_confirmed") consentConfirmed: okhttp3.RequestBody,
        @Part("consent_statement_version") consentStatementVersion: okhttp3.RequestBody,
        @Part("training_tier") trainingTier: okhttp3.RequestBody,
        @Part("training_tier_version") trainingTierVersion: okhttp3.RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<VoiceCharacter>>

    @GET("v1/voices")
    suspend fun voices(): Response<ApiResponse<VoiceCatalog>>

    @GET("v1/voices/{id}")
    suspend fun voice(@Path("id") id: String): Response<ApiResponse<VoiceCharacter>>

    @PATCH("v1/voices/{id}")
    suspend fun updateVoice(
        @Path("id") id: String,
        @Body body: UpdateVoiceRequest
    ): Response<ApiResponse<VoiceCharacter>>

    @POST("v1/voices/{id}/preview")
    suspend fun generateVoicePreview(@Path("id") id: String): Response<ApiResponse<VoiceCharacter>>

    @DELETE("v1/voices/{id}")
    suspend fun deleteVoice(@Path("id") id: String): Response<ApiResponse<MutationResult>>

    @Multipart
    @POST("v1/uploads")
    suspend fun upload(@Part file: MultipartBody.Part): Response<ApiResponse<UploadResult>>

    @GET("v1/billing/overview")
    suspend fun billingOverview(): Response<ApiResponse<BillingOverview>>

    @GET("v1/billing/packages")
    suspend fun creditPackages(): Response<ApiResponse<List<PaymentPackage>>>

    @GET("v1/billing/catalog")
    suspend fun billingCatalog(): Response<ApiResponse<BillingCatalog>>

    /**
     * Asks the server for a CreditQuote from a CreditQuoteRequest. createVoice and retryVoice
     * carry an optional billing_quote part.
     */
    @POST("v1/billing/quotes")
    suspend fun billingQuote(@Body body: CreditQuoteRequest): Response<ApiResponse<CreditQuote>>

    /**
     * The defaults request ledger?page=1&page_size=20. Both values are always present because the
     * parameters are non-null.
     */
    @GET("v1/billing/ledger")
    suspend fun billingLedger(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): Response<ApiResponse<CreditLedgerPage>>

    /**
     * Order flow: this call creates the order, and createPaymentUrl (POST .../pay) and
     * syncPaymentOrder then act on its id. All three return the same PaymentOrder type, so one
     * handler can read each result.
     */
    @POST("v1/payments/orders")
    suspend fun createPaymentOrder(@Body body: CreatePaymentOrderRequest): Response<ApiResponse<PaymentOrder>>

    @GET("v1/payments/orders")
    suspend fun paymentOrders(): Response<ApiResponse<PaymentOrderList>>

    @GET("v1/payments/orders/{id}")
    suspend fun paymentOrder(@Path("id") id: String): Response<ApiResponse<PaymentOrder>>

    @POST("v1/payments/orders/{id}/pay")
    suspend fun createPaymentUrl(@Path("id") id: String): Response<ApiResponse<PaymentOrder>>

    @POST("v1/payments/orders/{id}/sync")
    suspend fun syncPaymentOrder(@Path("id") id: String): Response<ApiResponse<PaymentOrder>>

    @GET("v1/invoice-applications")
    suspend fun invoiceApplications(): Response<ApiResponse<InvoiceApplicationList>>

    /**
     * Lists the orders the server offers for invoicing, separately from invoiceApplications.
     * createInvoiceApplication then submits a CreateInvoiceApplicationRequest.
     */
    @GET("v1/invoice-applications/eligible-orders")
    suspend fun invoiceEligibleOrders(): Response<ApiResponse<InvoiceEligibleOrderList>>

    @POST("v1/invoice-applications")
    suspend fun createInvoiceApplication(@Body body: CreateInvoiceApplicationRequest): Response<ApiResponse<InvoiceApplication>>

    @POST("v1/feedbacks")
    suspend fun createFeedback(@Body body: CreateFeedbackRequest): Response<ApiResponse<FeedbackItem>>

    /**
     * The {id} in the runtime routes below sits under v1/live/runtimes, so it names a runtime,
     * distinct from the show ids used under v1/live/shows.
     */
    @POST("v1/live/runtimes/{id}/heartbeat")
    suspend fun runtimeHeartbeat(
        @Path("id") id: String,
        @Body body: HeartbeatRequest
    ): Response<ApiResponse<LiveRuntimeHeartbeatResult>>

    @POST("v1/live/runtimes/{id}/greet")
    suspend fun enqueueRuntimeGreet(
        @Path("id") id: String,
        @Body body: RuntimeGreetRequest
    ): Response<ApiResponse<RuntimeGreetResult>>

    @POST("v1/live/runtimes/{id}/interactions")
    suspend fun uploadRuntimeInteractions(
        @Path("id") id: String,
        @Body body: MobileInteractionBatch
    ): Response<ApiResponse<MobileInteractionUploadResult>>

    @POST("v1/live/runtimes/{id}/context")
    suspend fun updateRuntimeContext(
        @Path("id") id: String,
        @Body body: RuntimeProductContextRequest
    ): Response<ApiResponse<RuntimeProductContextResult>>

    /**
     * Claiming returns a ClaimLiveQueueResponse. The separate ack route below then reports on a
     * queue item by its itemId under the same runtime id and returns the updated LiveQueueItem.
     */
    @POST("v1/live/runtimes/{id}/queue/claim")
    suspend fun claimLiveQueueItem(
        @Path("id") id: String,
        @Body body: ClaimLiveQueueRequest
    ): Response<ApiResponse<ClaimLiveQueueResponse>>

    /**
     * Both query values are non-null and always sent. runtimePlayPlan(id) alone requests
     * play-plan?protocol_version=2&cycle_index=0, and cycleIndex is a Long, so large cycle counts
     * fit.
     */
    @GET("v1/live/runtimes/{id}/play-plan")
    suspend fun runtimePlayPlan(
        @Path("id") id: String,
        @Query("protocol_version") protocolVersion: Int = 2,
        @Query("cycle_index") cycleIndex: Long = 0
    ): Response<ApiResponse<PlayPlan>>

    @POST("v1/live/runtimes/{id}/queue/{itemId}/ack")
    suspend fun ackLiveQueueItem(
        @Path("id") id: String,
        @Path("itemId") itemId: String,
        @Body body: AckLiveQueueRequest
    ): Response<ApiResponse<LiveQueueItem>>

    /**
     * platform is required and always sent; device_id is omitted while null, so
     * platformScript("x") sends only platform=x.
     */
    @GET("v1/live/platform-script")
    suspend fun platformScript(
        @Query("platform") platform: String,
        @Query("device_id") deviceId: String? = null
    ): Response<ApiResponse<PlatformScript>>

    /**
     * As with copyLiveShow, a default PlaybackProtocolRequest() is serialized when the caller
     * passes none, so go-live always sends a body.
     */
    @POST("v1/live/shows/{id}/go-live")
    suspend fun goLiveShow(
        @Path("id") id: String,
        @Body body: PlaybackProtocolRequest = PlaybackProtocolRequest()
    ): Response<ApiResponse<GoLiveShowResult>>

    /**
     * The batch definition is a free-form JsonObject. The typed GenerationBatch that comes back
     * carries the id used by generationBatch and generationBatchAction.
     */
    @POST("v1/live/shows/{id}/generation-batches")
    suspend fun createGenerationBatch(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<ApiResponse<GenerationBatch>>

    @GET("v1/live/shows/{id}/generation-batches")
    suspend fun generationBatches(@Path("id") id: String): Response<ApiResponse<GenerationBatchList>>

    @GET("v1/live/shows/{id}/generation-batches/{batch}")
    suspend fun generationBatch(
        @Path("id") id: String,
        @Path("batch") batchId: String,
    ): Response<ApiResponse<GenerationBatch>>

    /**
     * Unlike scriptVersionAction, action is not marked encoded here, so Retrofit percent-encodes
     * characters such as spaces before placing it in the path. This POST sends an empty body.
     */
    @POST("v1/live/shows/{id}/generation-batches/{batch}/{action}")
    suspend fun generationBatchAction(
        @Path("id") id: String,
        @Path("batch") batchId: String,
        @Path("action") action: String,
    ): Response<ApiResponse<GenerationBatch>>

    @GET("v1/live/shows/{id}/audio")
    suspend fun liveShowAudio(@Path("id") id: String): Response<ApiResponse<LiveShowAudio>>

    /**
     * Generate and retry both require a ShowBillableRequest, while cancel below takes only the
     * show id. All three return the show's LiveShowAudio, which liveShowAudio reads.
     */
    @POST("v1/live/shows/{id}/audio/generate")
    suspend fun generateLiveShowAudio(
        @Path("id") id: String,
        @Body body: ShowBillableRequest
    ): Response<ApiResponse<LiveShowAudio>>

    @POST("v1/live/shows/{id}/audio/retry")
    suspend fun retryLiveShowAudio(
        @Path("id") id: String,
        @Body body: ShowBillableRequest
    ): Response<ApiResponse<LiveShowAudio>>

    @POST("v1/live/shows/{id}/audio/cancel")
    suspend fun cancelLiveShowAudio(@Path("id") id: String): Response<ApiResponse<LiveShowAudio>>
}
