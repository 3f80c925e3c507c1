/*
 * Combines the output of several collectors into one JSONObject by querying them one after another
 * in argument order.
 */
package app.cache.parameters

import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

/**
 * 组合参数收集器
 * 将多个 [ParameterCollectorIf] 实现合并为一个，按顺序收集参数并合并到同一个 JSONObject 中。
 *
 * @param collectors 要组合的参数收集器列表
 */
class CompositeParameterCollector(
    private vararg val collectors: ParameterCollectorIf
) : ParameterCollectorIf {
    
    override suspend fun getParameters(): JSONObject {
        val result = JSONObject()
        // Each collector is awaited before the next starts; with no collectors the result is an
        // empty object.
        for (collector in collectors) {
            val params = collector.getParameters()
            DispatchResult.merge(result, params)
        }
        return result
    }
}
