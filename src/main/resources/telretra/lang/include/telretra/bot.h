/* <telretra/bot.h>: the robot's own API. Actions take game ticks and give -1 when they fail;
   queries answer at once. Slots index the robot's inventory from 0; block kinds are the BLOCK_
   constants of <telretra/blocks.h>. */
#pragma once

/* A block position in the world: x east, y up, z south. */
typedef struct pos {
    int x;
    int y;
    int z;
} pos_t;

/* The four horizontal directions, clockwise from north. */
typedef enum direction {
    DIR_NORTH = 0,
    DIR_EAST = 1,
    DIR_SOUTH = 2,
    DIR_WEST = 3
} direction_t;

/* The robot's reactions: each one shows its own particles and sound. */
typedef enum emote {
    EMOTE_NEUTRAL = 0,
    EMOTE_HAPPY = 1,
    EMOTE_ANGRY = 2,
    EMOTE_LOVE = 3
} emote_t;

int bot_move_forward(void);
int bot_move_back(void);
int bot_move_up(void);
int bot_move_down(void);

int bot_turn_left(void);
int bot_turn_right(void);
int bot_turn_around(void);
int bot_face(direction_t dir);

int bot_dig(void);
int bot_dig_up(void);
int bot_dig_down(void);

int bot_place(int slot);
int bot_place_up(int slot);
int bot_place_down(int slot);

int bot_use(int slot);
int bot_inspect(void);

int bot_look(void);
int bot_look_up(void);
int bot_look_down(void);
int bot_scan(int block);
int bot_find(int block, pos_t *where);

pos_t bot_position(void);
direction_t bot_facing(void);

int bot_count(int slot);
int bot_item(int slot);
int bot_find_item(int block);
int bot_free_slots(void);
int bot_chest_put(int slot);
int bot_chest_take(int slot);

void bot_say(const char *message);
void bot_emote(emote_t kind);
void bot_wait(int ticks);
int bot_read_int(void);
