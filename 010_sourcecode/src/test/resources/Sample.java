package a;
// line comment
int x = 1; // trailing
/* block
   over lines */
int y;
/** one */
