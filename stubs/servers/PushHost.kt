// Stand-in for the push service and host app that the push SDK talks to (v1/ protocol of the
// README). It serves the project ids it is started with and refuses others.
package stubs.servers

import java.util.UUID
import org.json.JSONObject

class PushHost(private val projectIds: Set<String>, private val features: Map<String, Any>) : LoopbackServer() {

    private val tokens = mutableMapOf<String, String>()
    private val topics = mutableMapOf<String, MutableSet<String>>()
    private val notifications = mutableListOf<Map<String, String>>()
    private val events = mutableListOf<Map<String, String>>()

    @Synchronized
    fun topics(projectId: String, packageName: String): Set<String> = topics["$projectId/$packageName"].orEmpty().toSet()

    @Synchronized
    fun notifications(): List<Map<String, String>> = notifications.toList()

    @Synchronized
    fun events(): List<Map<String, String>> = events.toList()

    override fun handle(request: Request): Reply {
        val projectId = request.query["project_id"]
        val packageName = request.query["package"] ?: return refuse(400, "no package")
        if (projectId !in projectIds) return refuse(403, "project $projectId is not served")
        val app = "$projectId/$packageName"
        val route = "${request.method} ${request.path.removePrefix("/v1/")}"
        when (route) {
            "GET availability" -> return Reply(200)
            "GET features" -> return Reply(200, JSONObject(features))
            "POST token" -> return Reply(200, JSONObject().put("token", tokens.getOrPut(app) { UUID.randomUUID().toString() }))
            "DELETE token" -> {
                tokens.remove(app)
                topics.remove(app)
                return Reply(200)
            }
            "POST events" -> {
                events += request.query
                println("push host: event ${request.query}")
                return Reply(200)
            }
        }
        if (app !in tokens) return refuse(409, "no token for $app")
        val topic = route.substringAfter(" topics/", "")
        when {
            route == "POST test_notification" -> {
                notifications += request.query
                println("push host: test notification ${request.query}")
            }
            topic.isNotEmpty() && request.method == "POST" -> topics.getOrPut(app) { mutableSetOf() } += topic
            topic.isNotEmpty() && request.method == "DELETE" -> topics[app]?.remove(topic)
            else -> return refuse(404, "no such route")
        }
        return Reply(200)
    }
}
