[playlist]
File1=http://127.0.0.1:8765/two.ogg
Title1=Remote track two
Length1=2
File2=http://127.0.0.1:8765/three.ogg
Title2=Remote track three
Length2=2
NumberOfEntries=2
Version=2
