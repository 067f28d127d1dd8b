#include <telretra/bot.h>

int main(void) {
    for (int i = 0; i < 1; i++) {
        bot_dig();
        bot_move_forward();
    }
    return 0;
}
