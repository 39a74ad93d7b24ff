# hash comment
x = 1  # trailing
"""doc
string"""
y = 2
