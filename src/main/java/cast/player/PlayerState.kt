/*
 * Defines the player's lifecycle states, each carrying its own name as its label.
 */
package cast.player

/**
 * 播放器当前状态
 */
enum class PlayerState(val label: String) {
    INIT("INIT"),
    PREPARE("PREPARE"),
    PLAY("PLAY"),
    PAUSE("PAUSE"),
    STOP("STOP"),
    ERROR("ERROR");

}
