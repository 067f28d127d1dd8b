#include <stdio.h>

int main(void) {
    for (int layer = 1; layer <= 3; layer++) {
        printf("Digging layer %d\n", layer);
    }
    puts("Done!");
    return 0;
}
