/* Builds a column of the given height in front, with the blocks of one slot. */
void build_wall(int slot, int height) {
    for (int i = 0; i < height; i++) {
        bot_place(slot);
        bot_move_up();
    }
    for (int i = 0; i < height; i++) {
        bot_move_down();
    }
}
