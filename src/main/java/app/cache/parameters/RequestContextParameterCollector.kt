/*
 * Supplies a fixed request context string as the only "context" entry of a new parameter object on
 * every call.
 */
package app.cache.parameters

import com.hyprmx.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

/**
 * 请求上下文参数收集器。
 *
 * 将请求上下文以 "context" 键放入参数中。
 *
 * @param requestContext 请求上下文字符串
 */
class RequestContextParameterCollector(
    private val requestContext: String
) : ParameterCollectorIf {
    
    override suspend fun getParameters(): JSONObject = JSONObject().apply {
        put("context", requestContext)
    }
}
