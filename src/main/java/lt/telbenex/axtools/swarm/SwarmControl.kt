package lt.telbenex.axtools.swarm

import org.json.JSONArray

/** Backend callbacks for the relay bridge, so it can be tested without Android/UI. */
interface SwarmControl {
    /**
     * turn is the bridge's counter at this change; handing it to SwarmBridge.deliver drops rounds
     * from an older state.
     */
    fun configure(config: SwarmConfig?, turn: Int)
    fun publish(records: JSONArray)
    fun card(context: String?, card: SwarmCard?, roster: SwarmRoster?)
    fun user(user: String?)
}
