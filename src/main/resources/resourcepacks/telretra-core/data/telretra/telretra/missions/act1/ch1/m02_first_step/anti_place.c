#include <telretra/bot.h>

int main(void) {
    bot_place(0);
    bot_move_forward();
    bot_move_forward();
    return 0;
}
