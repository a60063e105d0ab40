/*
 * Stand-in for the native miner library "miner" that MinerBridge loads first. The real miner is
 * outside code that can't be had here; the bridge stand-in (minerbridge.c) links against this
 * library so that the loading order stays as MinerBridge has it. Nothing else is needed in it.
 */
