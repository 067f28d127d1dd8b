/* <stdlib.h>: general utilities. */
#pragma once

typedef unsigned long size_t;

#define NULL ((void *)0)
#define EXIT_FAILURE 1
#define EXIT_SUCCESS 0
#define RAND_MAX 2147483647

int atoi(const char *nptr);

int rand(void);
void srand(unsigned int seed);

void *calloc(size_t nmemb, size_t size);
void free(void *ptr);
void *malloc(size_t size);
void *realloc(void *ptr, size_t size);

_Noreturn void abort(void);
_Noreturn void exit(int status);

int abs(int j);
