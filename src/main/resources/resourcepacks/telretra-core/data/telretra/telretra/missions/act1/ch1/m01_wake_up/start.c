#include <telretra/bot.h>

int main(void) {
    /* Make the miner say its two lines here. */
    return 0;
}
