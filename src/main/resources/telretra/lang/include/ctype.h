/* <ctype.h>: character handling in the "C" locale. Each argument is an unsigned char value or
   EOF; EOF belongs to no class and maps to itself. */
#pragma once

int isalpha(int c);
int isdigit(int c);
int isspace(int c);
int tolower(int c);
int toupper(int c);
