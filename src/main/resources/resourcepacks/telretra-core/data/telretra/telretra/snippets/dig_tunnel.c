/* Digs a straight tunnel of the given length and walks to its end. */
void dig_tunnel(int length) {
    for (int i = 0; i < length; i++) {
        bot_dig();
        bot_move_forward();
    }
}
