#include <telretra/bot.h>

int main(void) {
    bot_dig();
    bot_move_forward();
    bot_dig();
    bot_place(0);
    return 0;
}
