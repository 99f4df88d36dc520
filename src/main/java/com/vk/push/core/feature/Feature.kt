package com.vk.push.core.feature

/**
 * A value the push host can set remotely; [defaultValue] applies until it does.
 */
class Feature<T : Any>(val key: String, val defaultValue: T)

fun getMasterElectionMode(): Feature<String> = Feature("master_election_mode", "")

/**
 * In seconds; 30 applies until the host sends an Int under this key.
 */
fun getBindToHostSec(): Feature<Int> = Feature("bind_to_host_sec", 30)

fun getHttpPollIntervalSec(): Feature<Int> = Feature("http_poll_sec", 60)
