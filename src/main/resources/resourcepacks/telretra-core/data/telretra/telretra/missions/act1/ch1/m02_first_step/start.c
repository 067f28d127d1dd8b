#include <telretra/bot.h>

int main(void) {
    /* Clear the rubble in front of you, then walk onto the goal. */
    return 0;
}
