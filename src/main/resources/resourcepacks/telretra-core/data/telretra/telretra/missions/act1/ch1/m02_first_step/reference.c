#include <telretra/bot.h>

int main(void) {
    bot_dig();
    bot_move_forward();
    bot_move_forward();
    return 0;
}
