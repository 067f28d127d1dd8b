#include <telretra/bot.h>

int main(void) {
    bot_say("Good morning!");
    bot_say("Ready to dig.");
    return 0;
}
