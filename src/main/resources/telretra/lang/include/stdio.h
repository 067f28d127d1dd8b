/* <stdio.h>: input and output. Output goes to the console through stdout and stderr, which
   flush at once; input comes from the console's lines through getchar and scanf. */
#pragma once

typedef unsigned long size_t;
typedef struct __telretra_file FILE;
struct __telretra_va_list;

#define NULL ((void *)0)
#define EOF (-1)

#define stdout ((FILE *)1)
#define stderr ((FILE *)2)

int fflush(FILE *stream);

int fprintf(FILE *stream, const char *format, ...);
int printf(const char *format, ...);
int scanf(const char *format, ...);
int snprintf(char *s, size_t n, const char *format, ...);
int sprintf(char *s, const char *format, ...);
int vfprintf(FILE *stream, const char *format, struct __telretra_va_list *arg);
int vprintf(const char *format, struct __telretra_va_list *arg);
int vsnprintf(char *s, size_t n, const char *format, struct __telretra_va_list *arg);
int vsprintf(char *s, const char *format, struct __telretra_va_list *arg);

int fputc(int c, FILE *stream);
int fputs(const char *s, FILE *stream);
int getchar(void);
int putc(int c, FILE *stream);
int putchar(int c);
int puts(const char *s);
