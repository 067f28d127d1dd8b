/* <string.h>: string handling. */
#pragma once

typedef unsigned long size_t;

#define NULL ((void *)0)

void *memcpy(void *s1, const void *s2, size_t n);
void *memmove(void *s1, const void *s2, size_t n);
char *strcpy(char *s1, const char *s2);
char *strncpy(char *s1, const char *s2, size_t n);

char *strcat(char *s1, const char *s2);
char *strncat(char *s1, const char *s2, size_t n);

int memcmp(const void *s1, const void *s2, size_t n);
int strcmp(const char *s1, const char *s2);
int strncmp(const char *s1, const char *s2, size_t n);

char *strchr(const char *s, int c);
char *strstr(const char *s1, const char *s2);

void *memset(void *s, int c, size_t n);
size_t strlen(const char *s);
