#include <telretra/bot.h>

int main(void) {
    for (;;) {
        bot_turn_left();
    }
}
