/* <time.h>: date and time. clock counts the program's cycles; no calendar time is kept, so time
   gives (time_t)(-1). */
#pragma once

typedef unsigned long size_t;
typedef long clock_t;
typedef long time_t;

#define NULL ((void *)0)
#define CLOCKS_PER_SEC ((clock_t)1000000)

clock_t clock(void);
time_t time(time_t *timer);
