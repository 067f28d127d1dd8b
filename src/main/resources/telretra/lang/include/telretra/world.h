/* <telretra/world.h>: what the world holds around the robot. */
#pragma once

/* The BLOCK_ kind of the block at an offset from the robot: right of it, above it and in front
   of it (negative values go left, down and behind). */
int world_block_at(int right, int up, int forward);
