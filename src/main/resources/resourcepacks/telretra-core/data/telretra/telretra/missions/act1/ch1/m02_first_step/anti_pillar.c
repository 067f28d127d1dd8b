#include <telretra/bot.h>

int main(void) {
    bot_turn_left();
    bot_dig();
    bot_turn_right();
    bot_dig();
    bot_move_forward();
    bot_move_forward();
    return 0;
}
